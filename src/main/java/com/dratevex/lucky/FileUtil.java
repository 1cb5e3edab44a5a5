/*
 * File and download helpers that report failure through return values instead of exceptions. Text
 * is read and written in a charset the caller names, and bitmaps are saved as JPEG.
 * getFileFromServer streams a URL to external storage, sends progress to an optional Handler and
 * reuses writeFile to dump the response headers.
 */
package com.dratevex.lucky;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileUtil {

	/**
	 * Returns null when the file is missing or cannot be read; otherwise it returns the lines
	 * joined by readInputStream.
	 */
	public static String readFile(String path, String code) {
        String reads = null;
        try {
            FileInputStream fis = new FileInputStream(path);
            reads = readInputStream(fis, code);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return reads;
    }

	/**
	 * readLine drops line terminators, so "a\nb" comes back as "ab". The stream is closed on
	 * success, and an unsupported charset name or a read error gives null.
	 */
	public static String readInputStream(InputStream is, String code) {
		try {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, code));
			StringBuffer content = new StringBuffer();
			String line = null;
			while( (line = bufferedReader.readLine()) != null){
				content.append(line);
			}
			is.close();
			return content.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
    /**
     * Creates missing parent directories first. The result is false when mkdirs reports failure or
     * the write throws; an existing file is overwritten.
     */
    public static boolean writeFile(String enter, String path, String code) {
        boolean flag = true;
        File out = new File(path);
        if (!out.getParentFile().exists()) {
        	flag = out.getParentFile().mkdirs();
        }
        try {
            InputStream fi = new ByteArrayInputStream(enter.getBytes(code));
            FileOutputStream fo = new FileOutputStream(out);
            
            byte[] bytes = new byte[1024];
            // Copies through a 1 KB buffer; the text is already fully encoded in memory, so this
            // only splits the writes into chunks.
            for (int i; (i = fi.read(bytes)) != -1;) {
                fo.write(bytes, 0, i);
            }
            fi.close();
            fo.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            flag = false;
        } catch (IOException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }
    
    public static boolean saveBitmap2file(Bitmap bmp, String filePath) { 
    	// Quality 100 is the top of compress's 0 to 100 scale, and the JPEG format drops any alpha
    	// channel.
    	Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG; 
    	int quality = 100; 
    	OutputStream stream = null; 
    	try { 
    		File file = new File(filePath);
    		if(!file.getParentFile().exists()){
    			file.getParentFile().mkdirs();
    		}
    		stream = new FileOutputStream(filePath); 
    	} catch (FileNotFoundException e) { 
    		e.printStackTrace(); 
    		return false; 
    	} 
    	// compress writes the encoded bytes to the stream and reports whether it succeeded; a
    	// failure to close the stream afterwards also gives false.
    	boolean saved = bmp.compress(format, quality, stream);
    	try {
    		stream.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    		return false;
    	}
    	return saved;
    }
    
	/**
	 * 从服务器下载文件
	 * 
	 * @param path
	 *            文件路径
	 * @param fileName
	 *            文件名
	 * @param handler
	 *            receives download progress when the server gives a length, may be null
	 * @return the file extension from Content-Location, "no" without external storage, null on error
	 */
    public static String getFileFromServer(String path, String fileName, Handler handler) {
    	String format = null;
    	try {
    		format = "";
    		// Without mounted external storage nothing is downloaded and the marker "no" is
    		// returned.
    		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    			// 如果相等的话表示sdcard卡存在
    			HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
    			conn.setRequestProperty("accept", "*/*");  
    	        conn.setRequestProperty("connection", "Keep-Alive");  
    	        conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");  
    	        // 5 * 100000 milliseconds is 500 seconds.
    	        conn.setConnectTimeout(5 * 100000);  
    	        // setFollowRedirects is static, so it sets redirect handling for every
    	        // HttpURLConnection created afterwards in the process, not only this one.
    	        HttpURLConnection.setFollowRedirects(true); 
    			conn.connect();
    			Map<String, List<String>> headerMap = conn.getHeaderFields();
    			List<String> formats = headerMap.get("Content-Location");
    			// The extension is the text after the last dot of the first Content-Location
    			// value, so "/files/song.mp3" gives "mp3". With no dot the whole value is
    			// returned, and without the header format stays "".
    			if(formats!=null && formats.size() !=0){
    				String str = formats.get(0);
    				format = str.substring(str.lastIndexOf(".")+1, str.length());
    			}
    			
    			DLog.test("format=>"+format);
    			System.out.println("format=>"+format);
    			for(String key : headerMap.keySet()){
    				System.out.println(key+"-->"+ headerMap.get(key));
    			}
    			
    			// This is -1 when the server sends no length, which turns off the progress
    			// messages below.
    			int lens = conn.getContentLength();
    			InputStream is = conn.getInputStream();
    			File file = new File(Environment.getExternalStorageDirectory(), fileName);
    			// fileName may include subdirectories under external storage, and they are created
    			// before the file is opened.
    			if (!file.getParentFile().exists() || file.getParentFile().isFile()) {
    				// 判断文件目录是否存在
    				file.getParentFile().mkdirs();
    			}
    			Map<String, List<String>> map = conn.getHeaderFields();
    			String string = "";
    			for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
    				String key = it.next();
    				List<String> list = map.get(key);
    				String str = "key=" + key + ",";
    				for (String s : list) {
    					str += s + " || ";
    				}
    				string += str + "\n";
    			}
    			// The result of writeFile is ignored, so a failed header dump does not stop the
    			// download.
    			writeFile(string, "/sdcard/header.txt", "utf-8");
    			FileOutputStream fos = new FileOutputStream(file);
    			BufferedInputStream bis = new BufferedInputStream(is);
    			byte[] buffer = new byte[1024];
    			int len;
    			int total = 0;
    			while ((len = bis.read(buffer)) != -1) {
    				fos.write(buffer, 0, len);
    				total += len;
    				if(handler != null && lens > 0){
    					// Message what 3 carries the percentage as an Integer; for example, 512
    					// bytes of 2048 gives 25.
    					handler.sendMessage(handler.obtainMessage(3, total*100/lens));
    				}
    			}
    			fos.close();
    			bis.close();
    			is.close();
    		} else {
    			format = "no";
    		}
    	} catch (Exception e) {
    		// Any exception, including one part way through the download, makes the method return
    		// null.
    		e.printStackTrace();
    		format = null;
    	}
    	return format;
    }

}
