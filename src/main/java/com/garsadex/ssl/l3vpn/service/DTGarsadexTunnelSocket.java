/*
 * Checks whether the VPN tunnel is up by sending one UDP query naming the VPN host to a probe
 * address and port, both overridable through system properties, and waiting up to 300 ms for the
 * answer. Only a reply whose text is exactly "0" counts as online; a timeout, any other reply or
 * any I/O error gives false, and the socket is closed in every case.
 */
package com.garsadex.ssl.l3vpn.service;

import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class DTGarsadexTunnelSocket
{
    private static final String TAG = "DTGarsadexTunnelSocket";
    
    private static final String SF_SEND_MAGIC = "SFL3VPN";
    private static final int DEFAULT_TIMEOUT = 300;
    private static final int DATA_LEN = 128;
    private static final String SF_ACK_ONLINE = "0";
    private static final String DEST_IP = System.getProperty("garsadex.tunnel.probe.host", "1.1.1.1");
    private static final int DEST_PORT = Integer.getInteger("garsadex.tunnel.probe.port", 1111);
    private static final String VPN_QUERY_REQUEST = "sfminiconnect://sslvpnclient/vpn_query?";
    
    public static boolean detectTunnel(String vpnHost)
    {
        boolean isTunOnline = false;
        byte[] receiveBuff = new byte[DATA_LEN];
        
        DatagramSocket socket = null;
        try
        {
            socket = new DatagramSocket();
            byte[] sendData = getSendMessage(vpnHost);
            DatagramPacket outPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(DEST_IP), DEST_PORT);
            
            DatagramPacket inPacket = new DatagramPacket(receiveBuff, receiveBuff.length);
            
            // The timeout is set before receive so it can't block indefinitely; when it expires
            // receive throws, the catch logs it and false is returned.
            socket.setSoTimeout(DEFAULT_TIMEOUT);
            socket.send(outPacket);
            socket.receive(inPacket);
            
            // Only the bytes actually received are decoded; a datagram longer than the 128-byte
            // buffer is cut off.
            String fromServer = new String(inPacket.getData(), inPacket.getOffset(), inPacket.getLength());
            
            if (!TextUtils.isEmpty(fromServer))
            {
                isTunOnline = SF_ACK_ONLINE.equals(fromServer);
            }
            
        }catch (Exception e)
        {
            Log.error(TAG, "UDP send or receive error", e);
        }finally
        {
            if(socket != null)
            {
                socket.close();
            }
        }
        
        return isTunOnline;
        
    }
    
    
    private static byte[] getSendMessage(String vpnHost)
    {
        String request = String.format(VPN_QUERY_REQUEST + "magic=%s&vpnhost=%s", SF_SEND_MAGIC, vpnHost);
        
        return request.getBytes();
    }
    
    
}
