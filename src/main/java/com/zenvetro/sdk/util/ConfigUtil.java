/*
 * Holds one process-wide service config and device info, which initialize sets together. Each
 * getter creates and keeps a default instance when its value was never set or was set to null.
 */
package com.zenvetro.sdk.util;

import com.zenvetro.sdk.net.GmsConfig;
import com.zenvetro.sdk.protocol.entity.DevInfo;

/**
 * 保存全局的服务配置与设备信息
 */
public class ConfigUtil {
	private static GmsConfig GMS_CONFIG;
    private static DevInfo DEV_INFO;
    
    
    
    public static void initialize(GmsConfig gmsConfig, DevInfo devInfo)
    {
        GMS_CONFIG=gmsConfig;
        DEV_INFO = devInfo;
    }
    
    public static GmsConfig GetGmsCofing()
    {
        if (GMS_CONFIG == null)
        {
            GMS_CONFIG = new GmsConfig();
        }
        return GMS_CONFIG;
    }
    
    public static DevInfo GetDevCofing()
    {
        if (DEV_INFO == null)
        {
            DEV_INFO = new DevInfo();
        }
        return DEV_INFO;      
    }

}
