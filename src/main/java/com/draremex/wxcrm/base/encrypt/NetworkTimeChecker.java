/*
 * Reads a time from a remote web server's Date header and checks whether an instant lies inside a
 * start/end window encoded in a string. The fetched value can be passed to isWithinPeriod, where
 * -1, the fetch's failure value, falls back to the local clock.
 */
package com.draremex.wxcrm.base.encrypt;

import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

/**
 * 时间校验
 */
public class NetworkTimeChecker {

	private static Logger log = Logger.getLogger(NetworkTimeChecker.class.getName());
	
	/**
	 * 获取网络时间. 用于鉴权
	 * @return 网络时间（毫秒），获取失败返回-1
	 */
	private static long fetchNetworkTime(){
		try {
			//1、取得资源对象  
			URL url = new URL("http://bjtime.cn/");  
				    
			//2、生成连接对象  
			URLConnection uc = url.openConnection();  
			    
			//3、发出连接  
			uc.connect();  
			   
			//4、读取网站日期时间  
			long ld = uc.getDate();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    
			// URLConnection.getDate returns 0 when the response has no Date header, so 0 is passed
			// back as if it were a valid time.
			return ld;
		  }catch(Exception ex){
			  log.info(ex.getMessage());
		}
		return -1;
	}
	
	
	/**
	 * 获取网络时间. 用于鉴权
	 * @return 网络时间（毫秒），获取失败返回-1
	 */
	public static long getNetworkTime(){
		return fetchNetworkTime();
	}

	
	/**
	 * 校验传入时间是否在许可时间内
	 * @param sendDate 格式为 sdt:开始时间,edt:结束时间, 使用,号分隔; 结束时间再顺延一天.
	 * @param nt 当前时间, 为-1时使用系统时间
	 * @return true：表示在时间范围内，false：表示认证过期
	 */
	public static boolean isWithinPeriod(String sendDate, long nt){
		//有效时间校验
		if(!"".equals(sendDate)){
			// Expects text like "sdt:1000,edt:2000". A missing comma or colon throws here, outside
			// the try, so the exception reaches the caller.
			String sdt = sendDate.split(",")[0];
			String edt = sendDate.split(",")[1];
			
			String ssdt = sdt.split(":")[1];
			String eedt = edt.split(":")[1];
			
			try{
				//当前时间
				if(nt == -1){
					nt = System.currentTimeMillis();
				}
				//开始时间
				long nsdt = Long.parseLong(ssdt);
				//结束时间
				long nedt = Long.parseLong(eedt) +86400000;
				log.info("sdt => " + nsdt);
				log.info("sdt => " + nedt);
				log.info("nt => " + nt);
				// Both bounds are exclusive. For example, start 1000 and end 2000 give an end
				// bound of 86402000, so nt=1000 fails and nt=86401999 passes.
				if(nt > nsdt && nt < nedt ){
					return true;
				}else{
					return false;
				}
			}catch(Exception ee){
				log.info("trk msg =>" +ee.getMessage());
				return false;
			}
		}
		return  false;
	}
}
