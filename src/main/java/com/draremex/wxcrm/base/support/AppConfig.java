/*
 * Reads string settings from /application.properties on the classpath. getProperty reloads the
 * file on every call and returns an empty string for a missing key.
 */
package com.draremex.wxcrm.base.support;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppConfig {

	private static AppConfig instance = null;

    private static Properties loadProperties(String fileName){
        Properties properties = new Properties();

        InputStream inStream = AppConfig.class.getResourceAsStream(fileName);
        try {
            properties.load(inStream);
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            try {
                if (inStream != null)
                    inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return properties;
    }

    public static String getProperty(String key){
    	// The lazily created instance holds no state; loadProperties is static and is only reached
    	// through it.
    	if (null == instance ){
            instance = new AppConfig();
        }
    	
    	Properties appProperties = instance.loadProperties("/application.properties");
    	String value = appProperties.getProperty(key);
        // Missing keys come back as "", so callers cannot tell an absent key from an empty value.
        if (value == null){
        	return "";
        }

        return value;
    }
}
