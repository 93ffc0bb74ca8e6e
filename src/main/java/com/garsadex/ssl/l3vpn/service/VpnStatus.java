/*
 * Enumerates VPN connection states, each paired with the integer code passed to and from native
 * code; intValue gives the code, and ValueOf maps it back.
 */
package com.garsadex.ssl.l3vpn.service;

public enum VpnStatus
{

	VPN_STATUS_NONE(-1),
	VPN_STATUS_INIT(0),
	VPN_STATUS_CONNECTED(1), 
	VPN_STATUS_RECONNECTING(2),
	VPN_STATUS_DISCONNECTED(3),
	VPN_STATUS_EXIT(4);
	
	private int m_value;
	
	private VpnStatus(int value)
	{
		m_value = value;
	}


	public int intValue()
	{
		return m_value;
	}
	
    /**
     * Maps codes 0 to 4 back to their constants. -1 is not accepted, so NONE cannot be recovered,
     * and any other value throws.
     */
    public static VpnStatus ValueOf(int value)
    {
        VpnStatus status = null;
        
        switch(value)
        {
            
            case 0:
                status = VPN_STATUS_INIT;
                break;
            case 1:
                status = VPN_STATUS_CONNECTED;
                break;
            case 2:
                status = VPN_STATUS_RECONNECTING;
                break;
            case 3:
                status = VPN_STATUS_DISCONNECTED;
                break;
            case 4:
                status = VPN_STATUS_EXIT;
                break;
            default:
                throw new IllegalArgumentException("VpnStatus invalid valueof ,int is "+value);
        }
        return status;
    }
}
