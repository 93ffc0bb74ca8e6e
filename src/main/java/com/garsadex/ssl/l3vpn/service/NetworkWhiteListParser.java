/*
 * Reads the network whitelist from the EMM section of the system configuration and turns each
 * resolved host rule into AllowType entries. It also records domain-to-IP mappings.
 * getNetWorkWhiteList walks the rule entries and passes each host string to handleHost. handleHost
 * appends to the shared ip2Dns list and returns entries for the caller to collect. Both result
 * lists live on one lazily created instance and are cleared at the start of each parse, so a list
 * returned earlier is the same object a later call empties and refills.
 */
package com.garsadex.ssl.l3vpn.service;

import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.setting.ResourceManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetworkWhiteListParser
{
    private static final String TAG = "NetworkWhiteListParser";
    private static final String IS_RESOLVED = "1";
    private SystemConfiguration sysConf;
    private List<AllowType> netWorkWhiteLists;
    /**
     * Each element is a one-key map from a domain to the List<String> of IPs that followed it in a
     * host rule.
     */
    private List<Map<String, Object>> ip2Dns = new ArrayList<Map<String,Object>>();

    @SuppressWarnings("unchecked")
    public List<AllowType> getNetWorkWhiteList()
    {
        // netWorkWhiteLists与ip2Dns保存解析完的结果，本函数
        // 执行前清除前次保存的，避免重复
        netWorkWhiteLists.clear();
        ip2Dns.clear();
       
        HashMap<String, Object> emmMap;
        // 获取emm信息，以Hashmap格式保存
    	emmMap = (HashMap<String, Object>) sysConf.get(3, "EMM");
		// 未获取到emm信息，退出
    	if (null == emmMap)
    	{
    	    return null;
    	}
    	final String KEY_GET_HOST_LIST = "rule";
		// 获取防火墙白名单
    	HashMap<String, Object> whitelistMap;
    	whitelistMap = (HashMap<String, Object>) emmMap.get("NetworkWhiteList");
    	// 未获取到防火墙白名单信息，退出
    	if (whitelistMap == null)
    	{
    	    return null;
    	}
    	Iterator<Map.Entry<String, Object>> iterator;
		Set<Map.Entry<String, Object>> whitelist = whitelistMap.entrySet();
		// 解析rule里的host集合
		iterator = whitelist.iterator();
		while (iterator.hasNext())
		{
		    Map.Entry<String, Object> entry = iterator.next();
		    if (entry.getKey() == null)
		    {
		        continue;
		    }
		    else if (entry.getKey().equals(KEY_GET_HOST_LIST))
		    {
		        ArrayList<HashMap<String, Object>> mapList = new ArrayList<HashMap<String, Object>>();
		        HashMap<String, Object> hashMap = null;
		        Object hashObject = entry.getValue();
		        // The rule value may be a single host map or a list of them; a single map is
		        // wrapped so both go through one loop.
		        if (hashObject instanceof Map<?, ?>)
		        {
		            hashMap = (HashMap<String, Object>)hashObject;
		            mapList.add(hashMap);
		        }
		        else if (hashObject instanceof List<?>)
		        {
		            mapList = (ArrayList<HashMap<String, Object>>)hashObject;
		        }
		        else
		        {
		            // Any other value type ends the scan of all whitelist entries, not just this
		            // one.
		            break;
		        }
		        int  iterSize = mapList.size();
		        for (int i = 0; i < iterSize; i++)
		        {
		            hashMap = mapList.get(i);
		            String host = (String)hashMap.get("host");
		            String isResolved = (String)hashMap.get("is_resolved");
		            // Only entries whose is_resolved is exactly "1" contribute; the rest are only
		            // logged.
		            if (!TextUtils.isEmpty(isResolved) && IS_RESOLVED.equals(isResolved))
		            {
		                List<AllowType> ipResource = handleHost(host);
		                netWorkWhiteLists.addAll(ipResource);
		            }
		            else
		            {
				    	Log.debug(TAG, "Server resolves DNS(whitelist) failed, host is %s",host);
		            }
		        }
		    }
		}
        return netWorkWhiteLists;
    }
    
	/**
	 * Parses one host string in one of three forms: a single IP or domain, a range "start~end", or
	 * "domain:ip1,ip2,...". Malformed input yields an empty list and a log message rather than an
	 * exception.
	 */
	public List<AllowType> handleHost(String host)
    {
        String ipStr = ResourceManager.ResourceHandler.htmlDecode(host);
        List<AllowType> ipResource = new ArrayList<AllowType>();
        if (ipStr.equals("") == true) {
            return ipResource;
        }
        // 将IP地址中后面不跟数字的"%"转义为"%25"(如203.0.113.%)
        ipStr = ipStr.replaceAll("%([^\\d]|$)", "%25$1").trim();
        if (ipStr.equals("") == true) {
            return ipResource;
        }
        // Any colon selects the domain-to-IP form, so a string containing both ":" and "~" is
        // never treated as a range.
        if (ipStr.indexOf(":") == -1) {
            // IP 地址或 域名 or IP地址段.
            if (ipStr.indexOf("~") == -1) {
                // 不包含 ~ 这个字符，则是单个 IP 或者 域名
                AllowType network = new AllowType(ipStr);
                ipResource.add(network);
            } else {
                String[] ips = ipStr.split("~");
                int len = ips.length;

                // "a~b" splits into two parts, but "a~b~c" gives three and "a~" gives one because
                // split drops trailing empties, so both are rejected; the same applies to "a:b:c"
                // and "a:" below.
                if (len != 2) {
                	Log.info(TAG, "ip resource is invalid! do not contain char ~");
                } else {
                    for (int i = 0; i < len; i++)
                        ips[i] = ips[i].trim();
                    AllowType network = new AllowType(ips[0], ips[1]);
                    ipResource.add(network);
                }
            }
        } else {
            // A:B,C
            String[] domainIPs = ipStr.split(":");
            if (domainIPs.length != 2) {
            	Log.info(TAG, "invalid format for domain ips!");
            } else {
                String domain = domainIPs[0];
                HashMap<String, Object> domainToIps = new HashMap<String, Object>();
                List<String> domainIps = new ArrayList<String>();
                String[] ips = domainIPs[1].split(",");
                for (int i = 0, size = ips.length; i < size; ++i) {
                    ips[i] = ips[i].trim();
                    AllowType network = new AllowType(ips[i]);
                    ipResource.add(network);
                    domainIps.add(ips[i]);
                }
                domainToIps.put(domain, domainIps);
                ip2Dns.add(domainToIps);
            }
        }
        return ipResource;
    }

    public List<Map<String, Object>> getIp2Dns()
    {
        // Runs a full parse so ip2Dns is current, which also refills netWorkWhiteLists.
        getNetWorkWhiteList();
        return ip2Dns;
    }

    private NetworkWhiteListParser()
    {
        netWorkWhiteLists = new ArrayList<AllowType>();
        sysConf = SystemConfiguration.getInstance();
    }

    public static NetworkWhiteListParser getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialization
     * guarantees it happens once.
     */
    private static class InstanceHolder
    {
        static final NetworkWhiteListParser INSTANCE = new NetworkWhiteListParser();
    }

}
