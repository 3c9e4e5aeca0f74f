/*
 * Holds one lazily created, process-wide C3P0 pooled data source configured from application
 * properties. Callers get the single instance through getInstance and then ask it for connections.
 * Both methods are synchronized, so creation and every connection hand-out are serialized across
 * threads. Setup errors are logged, not thrown.
 */
package com.draremex.wxcrm.base.encrypt;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.draremex.wxcrm.base.support.AppConfig;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 连接池-采用C3p0实现
 */
public class ConnectionPool {
	private static Logger log = Logger.getLogger(ConnectionPool.class.getName());
	
	
	//定义连接池数据源
	private ComboPooledDataSource dataSource = null;
	
	//单例模式启动连接池
	private static ConnectionPool instance = null;
	
	/**
	 * 构造函数
	 */
	private ConnectionPool(){
		
		 try {  
			 	//创建数据源
             dataSource = new ComboPooledDataSource();   
             
             //设置数据库JDBC连接信息
             dataSource.setDriverClass(AppConfig.getProperty("jdbc.driverClassName"));  
             dataSource.setJdbcUrl(AppConfig.getProperty("jdbc.url"));  
             dataSource.setUser(AppConfig.getProperty("jdbc.username"));  
             dataSource.setPassword(AppConfig.getProperty("jdbc.password"));  
               
             //连接池中包含的初始连接数。
             dataSource.setInitialPoolSize(25);  
             
             //连接池中保存的最少连接数。
             dataSource.setMinPoolSize(3);  
             
             //连接耗尽时一次获取的连接数
             dataSource.setAcquireIncrement(10); 
             
             //最大空闲时间
             dataSource.setMaxIdleTime(1800);  
             
             //每10秒检查所有连接池中的空闲连接。
             dataSource.setIdleConnectionTestPeriod(10);
		 } catch (Exception e) {  
			 
			 // If a setter throws, the remaining settings are skipped, but dataSource is already
			 // non-null, so getConnection still uses the partly configured pool.
			 log.info(" message is => "  +e.getMessage());
		 }  

	}
	
	
	/**
	 * 获取连接池实例
	 */
	public synchronized final static ConnectionPool getInstance(){
		if(instance == null){
			try {
				instance = new ConnectionPool();
			} catch (Exception e) {
				log.info(" message is => "  +e.getMessage());
			}
		}
		return instance;
	}
	
	/**
	 * 获取连接
	 * @return 数据库连接，失败返回null
	 */
	public synchronized final Connection getConnection(){

		try {
			
			 // Only SQLException is caught, so callers must handle a null result.
			 return dataSource.getConnection();
		} catch (SQLException e) {
			log.info(" message is => "  +e.getMessage());
			return null;
		}
			
		
	}
}
