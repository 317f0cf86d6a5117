package solberel.kernel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import solberel.util.NetUtil;
import solberel.util.RB;

/**
 *
 * NetAccessController maintains the access settings for JRun Management
 * Services. It is configured using java system variables jrun.subnet.restriction
 * and jrun.trusted.hosts.
 * Default setting is to allow access for only the local host.
 *
 *
 */


public class NetAccessController
	implements NetAccessConstants
{
	private static NetAccessController m_instance = null;

	public static final String WIDE_OPEN = "*";	
	public static final String LOCAL_ONLY = "";	

	private int maskAsInt = 0;
	private int[] localHostsAsInt = null;
	private ArrayList trustedHosts = new ArrayList();
	private ArrayList unresolvedHosts = new ArrayList();
	private boolean m_restrictAccess = true;

	/**
	 *
	 * initialize() factory method initializes the class.
	 *
	 */


	public static void initialize(){
		// Creation and init() happen under the class lock, so concurrent callers build and
		// configure only one instance.
		synchronized (NetAccessController.class){
			if (m_instance == null){
				m_instance = new NetAccessController();
				m_instance.init();
			}
		}
	}

	/**
	 *
	 * getInstance() methods returns the singleton instance.
	 *
	 *
	 */


	public static NetAccessController getInstance(){
		// Returns null until initialize() has run; callers must call initialize() first.
		return m_instance;
	}

	/**
	 *
	 * canAccess() checks of the IP to be checked is allowed
	 *
	 * @param ipToCheck IP address to be checked
	 * @return true for PERMIT"
	 *         false for DENY
	 */


	public boolean canAccess(String ipToCheck)
	{
		boolean _allowed = false;

		if(m_restrictAccess){
			// Exact string match against resolved IPs, so an address must appear in the same text
			// form that was stored.
			if(trustedHosts.contains(ipToCheck)){ // if you trust this host, pass it
				_allowed = true;
			}
			else{
				// A zero mask means no subnet rule was configured, so only trusted hosts pass.
				if(maskAsInt == 0){
					_allowed = false;
				}
				else{
					int _ipToCheckAsInt = NetUtil.getIpAsInt(ipToCheck);
					if(_ipToCheckAsInt == 2130706433){ //ie. 127.0.0.1
						_allowed = true;
					}
					else{
						int i = 0;
						// Stops at the first local address whose subnet, under the mask, matches
						// the caller.
						while(i < localHostsAsInt.length && !_allowed){
							_allowed = NetUtil.isSocketAccessAllowed(localHostsAsInt[i], _ipToCheckAsInt, maskAsInt);
							i++;
						}
					}
				}
			}
		}
		else{
			_allowed = true; // all hosts allowed
		}
		return _allowed;
	}

	/**
	 *
	 * refusedCaller() checks the client of the remote call that the current
	 * thread runs.
	 *
	 * @return the client's host if it may not access; null if it may, if the
	 *         thread runs no remote call, or before initialize() has run
	 */


	public static String refusedCaller(){
		try{
			String _host = RemoteServer.getClientHost();
			if(m_instance != null && !m_instance.canAccess(_host)){
				return _host;
			}
		}
		catch(ServerNotActiveException snae){
			// a call from inside the server
		}
		return null;
	}

	/**
	 *
	 * initializeLocalHostIps() finds teh local IPs  to be used to match the mask.
	 *
	 *
	 */


	private void initializeLocalHostIps(){
		try{

			InetAddress[] _addrLocal = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());

			ArrayList _hostList = new ArrayList();

			if(_addrLocal != null){
				_hostList = new ArrayList();
				for(int i=0;i<_addrLocal.length;i++){
					String _ip = _addrLocal[i].getHostAddress();
					if(NetUtil.validateHostIp(_ip)){
						// Every valid local address is trusted outright, besides being used for
						// subnet matching.
						trustedHosts.add(_ip);
						_hostList.add(new Integer(NetUtil.getIpAsInt(_ip))); 
					}
				}
				int _size = _hostList.size();
				// Left null if the lookup fails, which init() detects to fall back to loopback.
				localHostsAsInt = new int[_size];

				for(int k = 0; k < _size; k++){
					localHostsAsInt[k] = ((Integer)_hostList.get(k)).intValue();
				}
			}
			else{
				System.out.println(RB.getString(this,"NetAccessController.UnresolvedLocalHost"));
			}
		}
		catch(UnknownHostException uhe){
			System.out.println(RB.getString(this,"NetAccessController.UnresolvedLocalHost"));
		}
	}



	/**
	 *
	 * init() method initializes with mask and trusted IPs entered by user.
	 *  
	 *
	 */	


	private void init()
	{
		initializeLocalHostIps();
		// Ensures canAccess() never loops over a null array.
		if(localHostsAsInt == null){ // for some reason initialization did not happen, let's at least add the loopback
			localHostsAsInt = new int[1];
			localHostsAsInt[0] = 2130706433;
		}

		String _mask = System.getProperty("jrun.subnet.restriction");
		String _hosts = System.getProperty("jrun.trusted.hosts");

		if(_mask != null){ _mask = _mask.trim(); }
		if(_hosts != null){ _hosts = _hosts.trim(); }

		// With neither property set, only loopback and the local addresses gathered above are
		// trusted.
		if((_mask == null || _mask.equals("")) && (_hosts == null || _hosts.equals(""))){ 
			trustedHosts.add("127.0.0.1");
		}
		else{
			// "*" in either property disables all checks, even if the other property holds a
			// restriction.
			if((_mask != null && _mask.equals(WIDE_OPEN)) || (_hosts != null && _hosts.equals(WIDE_OPEN))){ // wide open!!!
				m_restrictAccess = false;
			}
			else{ // host ip or mask is specified
				trustedHosts.add("127.0.0.1");
				// Blank or "*" values leave maskAsInt at 0, i.e. no subnet rule.
				if(_mask != null && !_mask.equals("") && !_mask.equals(WIDE_OPEN)) {maskAsInt = NetUtil.getMaskAsInt(_mask);}
				if(_hosts != null && !_hosts.equals("") && !_hosts.equals(WIDE_OPEN)){
					StringTokenizer _st = new StringTokenizer(_hosts, ",", false);
					while(_st.hasMoreTokens()){
						String _resolvedIP = null;
						String _trustedHost = _st.nextToken();
						_trustedHost = _trustedHost.trim();
						if(!NetUtil.validateHostIp(_trustedHost)){ //it is a hostname
							try{
								// Mapped directly so "localhost" works without a name lookup.
								if(_trustedHost.equalsIgnoreCase("localhost")){ //localhost is special
									_resolvedIP = "127.0.0.1";
								}
								else{
									_resolvedIP = NetUtil.resolveIP(_trustedHost);
								}
							}
							catch(UnknownHostException uhe){
								System.out.println(RB.getString(this,"NetAccessController.UnresolvedHost",_trustedHost));
								_resolvedIP = null;
							}
						}
						else{ //it is an IP
							_resolvedIP = _trustedHost;
						}

						// Unresolvable names are recorded once and skipped; they grant no access.
						if(_resolvedIP == null){
							if(!unresolvedHosts.contains(_trustedHost)){
								unresolvedHosts.add(_trustedHost);
							}
							continue;
						}

						// Keeps the trusted list free of duplicates when several names resolve to
						// one IP.
						if(!trustedHosts.contains(_resolvedIP)){
							trustedHosts.add(_resolvedIP);
						}
					}
				}
			}
		}
	}
}
