/*
 * Sends Internet Printing Protocol requests to printers on the local network over HTTP and turns
 * their binary replies into named attribute lists. A request first validates and normalizes the
 * printer address, then encodes a header carrying a fresh request id. It posts that header and an
 * optional document file as one body, then decodes the reply and requires the same id to come
 * back.
 */
package com.renberia.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class Ipp {
  /**
   * Counter shared by all threads, so each request in this process gets a distinct id for decode
   * to match against.
   */
  private static final AtomicInteger IDS = new AtomicInteger();
  public static Attr text(int tag,String n,String v){return new Attr(tag,n,v.getBytes(StandardCharsets.UTF_8));}
  /**
   * Writes the value as four big-endian bytes, so 5 becomes 00 00 00 05.
   */
  public static Attr integer(int tag,String n,int v){return new Attr(tag,n,new byte[]{(byte)(v>>24),(byte)(v>>16),(byte)(v>>8),(byte)v});}
  /**
   * Writes version 2.0, the operation code and id, then operation group tag 1 with charset,
   * language, printer URI and user name, which lead in that order. Job group tag 2 is written only
   * when job attributes exist, and tag 3 ends the attributes.
   */
  public static byte[] encode(int op,int id,String uri,List<Attr> operation,List<Attr> job)throws IOException{ByteArrayOutputStream b=new ByteArrayOutputStream();DataOutputStream d=new DataOutputStream(b);d.writeByte(2);d.writeByte(0);d.writeShort(op);d.writeInt(id);d.writeByte(1);write(d,text(71,"attributes-charset","utf-8"));write(d,text(72,"attributes-natural-language","en"));write(d,text(69,"printer-uri",uri));write(d,text(66,"requesting-user-name","oneloop"));for(Attr a:operation)write(d,a);if(!job.isEmpty()){d.writeByte(2);for(Attr a:job)write(d,a);}d.writeByte(3);return b.toByteArray();}
  /**
   * Each attribute is a tag byte, then a two-byte name length and the name, then a two-byte value
   * length and the value.
   */
  private static void write(DataOutputStream d,Attr a)throws IOException{byte[] n=a.name.getBytes(StandardCharsets.UTF_8);d.writeByte(a.tag);d.writeShort(n.length);d.write(n);d.writeShort(a.value.length);d.write(a.value);}
  /**
   * Tags up to 0x0f are group delimiters and reset the current name. An empty name adds another
   * value to the previous attribute's list. Four-byte integer or enum values become ints,
   * nine-byte resolutions become text like 300x300/3, and one-byte booleans become Boolean. Status
   * 0x0400 and above throws with the printer's status message.
   */
  public static Response decode(byte[] b,int id)throws IOException{DataInputStream d=new DataInputStream(new ByteArrayInputStream(b));if(b.length<9)throw new IOException("无效 IPP 响应");d.readUnsignedShort();Response r=new Response();r.status=d.readUnsignedShort();if(d.readInt()!=id)throw new IOException("任务请求标识不一致");String name="";int count=0;while(d.available()>0){int t=d.readUnsignedByte();if(t==3)break;if(t<=0x0f){name="";continue;}int n=d.readUnsignedShort();byte[] nb=new byte[n];d.readFully(nb);if(n>0)name=new String(nb,StandardCharsets.UTF_8);int l=d.readUnsignedShort();byte[] val=new byte[l];d.readFully(val);Object out=new String(val,StandardCharsets.UTF_8);if((t==0x21||t==0x23)&&l==4)out=new DataInputStream(new ByteArrayInputStream(val)).readInt();if(t==0x32&&l==9){DataInputStream x=new DataInputStream(new ByteArrayInputStream(val));out=x.readInt()+"x"+x.readInt()+"/"+x.readUnsignedByte();}if(t==0x22&&l==1)out=val[0]!=0;r.attrs.computeIfAbsent(name,k->new ArrayList<>()).add(out);if(++count>10000)throw new IOException("打印机响应过大");}if(r.status>=0x0400)throw new IOException("打印机拒绝请求 IPP 0x"+Integer.toHexString(r.status)+" "+r.string("status-message"));return r;}
  public static String normalize(String address)throws IOException{try{URI u=new URI(address.contains("://")?address:"ipp://"+address+":631/ipp/print");String s=u.getScheme();if(!"ipp".equals(s)&&!"ipps".equals(s))throw new IOException("请使用 ipp:// 或 ipps:// 地址");String h=u.getHost();if(h==null||u.getUserInfo()!=null||u.getQuery()!=null||u.getFragment()!=null)throw new IOException("无效打印机地址");InetAddress a=InetAddress.getByName(h);if(!a.isSiteLocalAddress()&&!a.isLinkLocalAddress())throw new IOException("仅允许局域网打印机地址");return new URI(s,null,h,u.getPort()<0?631:u.getPort(),u.getPath().isEmpty()?"/ipp/print":u.getPath(),null,null).toString();}catch(URISyntaxException e){throw new IOException("无效打印机地址",e);}}
  /**
   * The fixed body length, header size plus file size, lets the file stream without buffering.
   * Redirects are refused, any status other than 200 fails, and reply bodies over 2 MiB are
   * rejected before decoding.
   */
  public static Response request(String printer,int op,List<Attr> operation,List<Attr> job,File file)throws IOException{String uri=normalize(printer);int id=IDS.incrementAndGet();byte[] head=encode(op,id,uri,operation,job);HttpURLConnection c=(HttpURLConnection)new URL(uri.replaceFirst("^ipp:","http:").replaceFirst("^ipps:","https:")).openConnection();c.setConnectTimeout(8000);c.setReadTimeout(45000);c.setInstanceFollowRedirects(false);c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("Content-Type","application/ipp");c.setFixedLengthStreamingMode(head.length+(file==null?0L:file.length()));try{try(OutputStream o=c.getOutputStream()){o.write(head);if(file!=null)try(InputStream i=new FileInputStream(file)){byte[] bb=new byte[32768];int n;while((n=i.read(bb))!=-1)o.write(bb,0,n);}}int rc=c.getResponseCode();if(rc!=200)throw new IOException("打印机 HTTP "+rc);ByteArrayOutputStream out=new ByteArrayOutputStream();try(InputStream i=c.getInputStream()){byte[] bb=new byte[8192];int n;while((n=i.read(bb))!=-1){if(out.size()+n>2_097_152)throw new IOException("响应超过限制");out.write(bb,0,n);}}return decode(out.toByteArray(),id);}finally{c.disconnect();}}
  /**
   * Asks the printer for all of its attributes with no job group and no document.
   */
  public static Response capabilities(String p)throws IOException{return request(p,0x000b,Collections.singletonList(text(0x44,"requested-attributes","all")),Collections.emptyList(),null);}

  /**
   * Holds a tag, a name and raw value bytes exactly as they will be encoded.
   */
  public static final class Attr{final int tag;final String name;final byte[] value;Attr(int t,String n,byte[] v){tag=t;name=n;value=v;}}
  /**
   * number returns 0 and string returns an empty string when an attribute is absent. number also
   * returns 0 when the first value is not an int. has compares each value with the given string.
   */
  public static final class Response{public int status;public final Map<String,List<Object>> attrs=new LinkedHashMap<>();public boolean has(String n,String s){List<Object>v=attrs.get(n);return v!=null&&v.contains(s);}public int number(String n){List<Object>v=attrs.get(n);return v==null||v.isEmpty()||!(v.get(0)instanceof Integer)?0:(Integer)v.get(0);}public String string(String n){List<Object>v=attrs.get(n);return v==null||v.isEmpty()?"":String.valueOf(v.get(0));}}
}
