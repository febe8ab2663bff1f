package edu.ucsd.library.shared;

import java.util.HashMap;
import java.util.Map;

public class IpUtil 
{
    private Map<String, String> ipMap = null;
    
    /**
     *  Test current ip with configuration same as tomcat "allow" attribute.
     *  @param ipConfig IP config like tomcat server.xml "allow" attribute.
     */
    public IpUtil(String ipConfig) {
        ipMap = loadIpMap(ipConfig);
    }
    
    /**
     *  Check if ip is in configured ip-range 
     *  @return true if ip is in configured ip-range
     */
    public boolean isIpInRange(String ip) {
        
        if (ip.indexOf('.') == -1) {
            return false;
        }
        String ipPrefix = ip.substring(0, ip.lastIndexOf(".") + 1);
        int ipSuffix = Integer.parseInt(ip.substring(ip.lastIndexOf(".") + 1));
        String ipRange = null;
        
        if (ipMap.containsKey(ipPrefix)) {
            ipRange = getIpSuffix(ipPrefix);
            // Loop through defined ip ranges
            String[] ranges = ipRange.split(",");
            for (int i = 0; i < ranges.length; i ++) {
                if (getStartIp(ranges[i]) <= ipSuffix
                    && ipSuffix <= getEndIp(ranges[i])) {
                    return true;
                } 
            }
        }

        return false;
    }
    
    /**
     *  Get a text repesentation of IP configuration saved in the instance.
     */
    @Override
    public String toString() {
        return ipMap.toString();
    }

    /** 
     *  A static method to directly check if ip is in the given ip range
     */
    public static boolean isIpInRange(String ipConfig, String ip) {
        IpUtil util = new IpUtil(ipConfig);
        return util.isIpInRange(ip);
    }
    
    /** 
     *   Load IP map informaiton from configured ip-range.
     */
    private Map<String, String> loadIpMap(String ipConfig) {
        Map<String, String> ipMap = new HashMap<>();

        String[] ipParts = null;    
        String tempIp = null;
        
        if (ipConfig != null) {
            ipParts = ipConfig.trim().split(";");
            
            for (int i = 0; i < ipParts.length; i ++) {
                tempIp = ipParts[i];
                String prefix = tempIp.substring(0, tempIp.lastIndexOf('.') + 1);
                String suffix = tempIp.substring(tempIp.lastIndexOf('.') + 1);
                
                String prevSuffix = ipMap.get(prefix);
                if (prevSuffix == null) {
                    ipMap.put(prefix, suffix);
                } else {
                    ipMap.put(prefix, prevSuffix + "," + suffix);
                }  
            }
        }
        return ipMap;
    }

    /**
     *  Get ip last part configured only
     */
    private String getIpSuffix(String ipPrefix) {
        if (ipMap != null && ipMap.get(ipPrefix) != null) {
            return ipMap.get(ipPrefix);
        } 
        return null;
    }
    
    private String getIpSuffix(int ipPrefix) {
        return getIpSuffix(ipPrefix + "");
    }
    
    private int getStartIp(String ipRange) {
        if (ipRange.contains("-")) {
            return Integer.parseInt(ipRange.substring(0, ipRange.indexOf("-")));       
        } else {
            return Integer.parseInt(ipRange);       
        }   
    }
    
    private int getEndIp(String ipRange) {
        if (ipRange.contains("-")) {
            return Integer.parseInt(ipRange.substring(ipRange.indexOf("-") + 1));       
        } else {
            return Integer.parseInt(ipRange);       
        }   
    }
}
