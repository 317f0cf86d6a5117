/*
 * Acts as the client-side proxy for ClusterableService over RMI-IIOP. Each interface method either
 * marshals a CORBA request to the remote object or, when the target lives in the same ORB, calls
 * the servant directly. The remote path opens a request, writes any argument, invokes, reads the
 * typed reply and always releases the reply stream. The local path brackets the servant call with
 * preinvoke and postinvoke and copies object values across so callers see by-value behaviour. Both
 * paths retry by calling the same method again, and the Class objects needed for value marshalling
 * are resolved lazily and cached in shared static fields.
 */
package solberel.cluster;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ServantObject;

/**
 * Stub supplies the delegate plumbing (_request, _invoke, _releaseReply, _servant_preinvoke, _orb)
 * that the interface methods below rely on; this class adds only the per-operation marshalling.
 */
public class _ClusterableService_Stub extends Stub implements ClusterableService {
	@Override
	public String[] _ids() {
		// The shared array is returned as is, so a caller that writes into it changes the type ids
		// of every instance.
		return _type_ids;
	}

	/**
	 * A single RMI-style repository id naming the ClusterableService interface, reported by _ids
	 * as the type of this reference.
	 */
	private static final String[] _type_ids = { "RMI:solberel.cluster.ClusterableService:0000000000000000" };

	/**
	 * Cache of the solberel.rmi.Invocation class, filled on first use by invoke for both the
	 * written argument and the read reply.
	 */
	static java.lang.Class runxInvocationClass;
	/**
	 * Cache of the interface class passed to _servant_preinvoke on every local-path call.
	 */
	static java.lang.Class solberelClusterClusterableServiceClass;
	/**
	 * These caches start null and are set by the ternary at first use, so each class is looked up
	 * once per field unless two threads race on that first use and both resolve it.
	 */
	static java.lang.Class javaUtilArrayListClass;
	static java.lang.Class javaRmiRemoteClass;
	static java.lang.Class javaLangStringClass;
	static java.lang.Class solberelClusterServerInfoClass;

	// Resolves a class by name, reporting a missing class as NoClassDefFoundError.
	static Class classForName(String className) {
		try {
			// Class.forName uses this stub's own class loader; the checked ClassNotFoundException
			// becomes an Error so the inline cache expressions need no throws clause.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Over the wire this is the attribute read "_get_peers", because the Java-to-IDL mapping turns
	 * a no-argument getPeers into a read of attribute peers.
	 */
	public java.util.ArrayList getPeers() throws java.rmi.RemoteException {
		// Util.isLocal picks the path: false means the object sits in another ORB or process and
		// the request is marshalled, true means the servant may be called in this JVM.
		if (!Util.isLocal(this)) {
			try {
				org.omg.CORBA_2_3.portable.InputStream _in_stream = null;
				try {
					// Passing true asks for a response, so _invoke waits until the result or an
					// exception comes back.
					org.omg.CORBA.portable.OutputStream _out_stream = _request("_get_peers", true);
					_in_stream = (org.omg.CORBA_2_3.portable.InputStream) _invoke(_out_stream);
					// The list arrives as a value type, so read_value needs the ArrayList class to
					// unmarshal it.
					java.util.ArrayList _return = (java.util.ArrayList) _in_stream.read_value(
							(javaUtilArrayListClass != null) ? javaUtilArrayListClass
									: (javaUtilArrayListClass = classForName("java.util.ArrayList")));
					return _return;
				} catch (org.omg.CORBA.portable.ApplicationException _ax) {
					// The server raised an application exception; its reply starts with that
					// exception's repository id, which is read and wrapped because the method
					// declares only RemoteException.
					_in_stream = (org.omg.CORBA_2_3.portable.InputStream) _ax.getInputStream();
					String _id = _in_stream.read_string();
					throw new java.rmi.UnexpectedException(_id);
				} catch (org.omg.CORBA.portable.RemarshalException _rx) {
					// RemarshalException means the ORB wants the request sent again, so the whole
					// call repeats, including the isLocal check.
					return getPeers();
				} finally {
					// Runs on success and on every exception so the reply stream goes back to the
					// ORB; _in_stream is still null if _invoke itself threw.
					_releaseReply(_in_stream);
				}
			} catch (SystemException ex) {
				// CORBA system exceptions, such as a communication failure, are mapped to the
				// matching RemoteException subclass for RMI callers.
				throw Util.mapSystemException(ex);
			}
		} else {
			// Asks the delegate for the servant, naming the operation and the expected interface
			// class; the _servant_postinvoke in finally must pair with this call.
			ServantObject _so = _servant_preinvoke("_get_peers",
					(solberelClusterClusterableServiceClass != null) ? solberelClusterClusterableServiceClass
							: (solberelClusterClusterableServiceClass = classForName(
									"solberel.cluster.ClusterableService")));
			if (_so == null) {
				// No servant was handed out, so the call starts over and the isLocal check may now
				// send it remote.
				return getPeers();
			}
			try {
				// The returned list is copied through the ORB before the caller gets it, so the
				// caller does not share the servant's list, as with a real remote call.
				java.util.ArrayList _arg1copy = (java.util.ArrayList) Util
						.copyObject(((ClusterableService) _so.servant).getPeers(), _orb());
				java.util.ArrayList __return = _arg1copy;
				return __return;
			} catch (Throwable _ex) {
				// The thrown object is copied too, then wrapException turns it into the
				// RemoteException thrown to the caller.
				Throwable _exCopy = (Throwable) Util.copyObject(_ex, _orb());
				throw Util.wrapException(_exCopy);
			} finally {
				_servant_postinvoke(_so);
			}
		}
	}

	/**
	 * Same two-path pattern as getPeers; the attribute keeps its case, so getRemoteHostIP becomes
	 * the operation "_get_remoteHostIP".
	 */
	public String getRemoteHostIP() throws java.rmi.RemoteException {
		if (!Util.isLocal(this)) {
			try {
				org.omg.CORBA_2_3.portable.InputStream _in_stream = null;
				try {
					org.omg.CORBA.portable.OutputStream _out_stream = _request("_get_remoteHostIP", true);
					_in_stream = (org.omg.CORBA_2_3.portable.InputStream) _invoke(_out_stream);
					// Strings are read with read_value and the String class, not read_string,
					// because RMI-IIOP sends a Java String as a boxed value that may be null.
					String _return = (String) _in_stream.read_value((javaLangStringClass != null) ? javaLangStringClass
							: (javaLangStringClass = classForName("java.lang.String")));
					return _return;
				} catch (org.omg.CORBA.portable.ApplicationException _ax) {
					_in_stream = (org.omg.CORBA_2_3.portable.InputStream) _ax.getInputStream();
					String _id = _in_stream.read_string();
					throw new java.rmi.UnexpectedException(_id);
				} catch (org.omg.CORBA.portable.RemarshalException _rx) {
					return getRemoteHostIP();
				} finally {
					_releaseReply(_in_stream);
				}
			} catch (SystemException ex) {
				throw Util.mapSystemException(ex);
			}
		} else {
			ServantObject _so = _servant_preinvoke("_get_remoteHostIP",
					(solberelClusterClusterableServiceClass != null) ? solberelClusterClusterableServiceClass
							: (solberelClusterClusterableServiceClass = classForName(
									"solberel.cluster.ClusterableService")));
			if (_so == null) {
				return getRemoteHostIP();
			}
			try {
				// No copyObject on this result: Java strings are immutable, so handing back the
				// servant's reference exposes no shared mutable state.
				String __return = ((ClusterableService) _so.servant).getRemoteHostIP();
				return __return;
			} catch (Throwable _ex) {
				Throwable _exCopy = (Throwable) Util.copyObject(_ex, _orb());
				throw Util.wrapException(_exCopy);
			} finally {
				_servant_postinvoke(_so);
			}
		}
	}

	/**
	 * Reads the remoteHostName attribute as "_get_remoteHostName", with the same remote and local
	 * handling as getRemoteHostIP.
	 */
	public String getRemoteHostName() throws java.rmi.RemoteException {
		if (!Util.isLocal(this)) {
			try {
				org.omg.CORBA_2_3.portable.InputStream _in_stream = null;
				try {
					org.omg.CORBA.portable.OutputStream _out_stream = _request("_get_remoteHostName", true);
					_in_stream = (org.omg.CORBA_2_3.portable.InputStream) _invoke(_out_stream);
					String _return = (String) _in_stream.read_value((javaLangStringClass != null) ? javaLangStringClass
							: (javaLangStringClass = classForName("java.lang.String")));
					return _return;
				} catch (org.omg.CORBA.portable.ApplicationException _ax) {
					_in_stream = (org.omg.CORBA_2_3.portable.InputStream) _ax.getInputStream();
					String _id = _in_stream.read_string();
					throw new java.rmi.UnexpectedException(_id);
				} catch (org.omg.CORBA.portable.RemarshalException _rx) {
					return getRemoteHostName();
				} finally {
					_releaseReply(_in_stream);
				}
			} catch (SystemException ex) {
				throw Util.mapSystemException(ex);
			}
		} else {
			ServantObject _so = _servant_preinvoke("_get_remoteHostName",
					(solberelClusterClusterableServiceClass != null) ? solberelClusterClusterableServiceClass
							: (solberelClusterClusterableServiceClass = classForName(
									"solberel.cluster.ClusterableService")));
			if (_so == null) {
				return getRemoteHostName();
			}
			try {
				String __return = ((ClusterableService) _so.servant).getRemoteHostName();
				return __return;
			} catch (Throwable _ex) {
				Throwable _exCopy = (Throwable) Util.copyObject(_ex, _orb());
				throw Util.wrapException(_exCopy);
			} finally {
				_servant_postinvoke(_so);
			}
		}
	}

	/**
	 * Reads the remoteServerName attribute as "_get_remoteServerName"; an application exception in
	 * the reply surfaces only as UnexpectedException carrying its repository id.
	 */
	public String getRemoteServerName() throws java.rmi.RemoteException {
		if (!Util.isLocal(this)) {
			try {
				org.omg.CORBA_2_3.portable.InputStream _in_stream = null;
				try {
					org.omg.CORBA.portable.OutputStream _out_stream = _request("_get_remoteServerName", true);
					_in_stream = (org.omg.CORBA_2_3.portable.InputStream) _invoke(_out_stream);
					String _return = (String) _in_stream.read_value((javaLangStringClass != null) ? javaLangStringClass
							: (javaLangStringClass = classForName("java.lang.String")));
					return _return;
				} catch (org.omg.CORBA.portable.ApplicationException _ax) {
					_in_stream = (org.omg.CORBA_2_3.portable.InputStream) _ax.getInputStream();
					String _id = _in_stream.read_string();
					throw new java.rmi.UnexpectedException(_id);
				} catch (org.omg.CORBA.portable.RemarshalException _rx) {
					return getRemoteServerName();
				} finally {
					_releaseReply(_in_stream);
				}
			} catch (SystemException ex) {
				throw Util.mapSystemException(ex);
			}
		} else {
			ServantObject _so = _servant_preinvoke("_get_remoteServerName",
					(solberelClusterClusterableServiceClass != null) ? solberelClusterClusterableServiceClass
							: (solberelClusterClusterableServiceClass = classForName(
									"solberel.cluster.ClusterableService")));
			if (_so == null) {
				return getRemoteServerName();
			}
			try {
				String __return = ((ClusterableService) _so.servant).getRemoteServerName();
				return __return;
			} catch (Throwable _ex) {
				Throwable _exCopy = (Throwable) Util.copyObject(_ex, _orb());
				throw Util.wrapException(_exCopy);
			} finally {
				_servant_postinvoke(_so);
			}
		}
	}

	public solberel.cluster.ServerInfo getServerInfo() throws java.rmi.RemoteException {
		if (!Util.isLocal(this)) {
			try {
				org.omg.CORBA_2_3.portable.InputStream _in_stream = null;
				try {
					org.omg.CORBA.portable.OutputStream _out_stream = _request("_get_serverInfo", true);
					_in_stream = (org.omg.CORBA_2_3.portable.InputStream) _invoke(_out_stream);
					// ServerInfo travels as a value type, so read_value needs its class, cached in
					// solberelClusterServerInfoClass.
					solberel.cluster.ServerInfo _return = (solberel.cluster.ServerInfo) _in_stream.read_value(
							(solberelClusterServerInfoClass != null) ? solberelClusterServerInfoClass
									: (solberelClusterServerInfoClass = classForName("solberel.cluster.ServerInfo")));
					return _return;
				} catch (org.omg.CORBA.portable.ApplicationException _ax) {
					_in_stream = (org.omg.CORBA_2_3.portable.InputStream) _ax.getInputStream();
					String _id = _in_stream.read_string();
					throw new java.rmi.UnexpectedException(_id);
				} catch (org.omg.CORBA.portable.RemarshalException _rx) {
					return getServerInfo();
				} finally {
					_releaseReply(_in_stream);
				}
			} catch (SystemException ex) {
				throw Util.mapSystemException(ex);
			}
		} else {
			ServantObject _so = _servant_preinvoke("_get_serverInfo",
					(solberelClusterClusterableServiceClass != null) ? solberelClusterClusterableServiceClass
							: (solberelClusterClusterableServiceClass = classForName(
									"solberel.cluster.ClusterableService")));
			if (_so == null) {
				return getServerInfo();
			}
			try {
				// The servant's ServerInfo is copied so later changes on either side stay apart.
				solberel.cluster.ServerInfo _arg1copy = (solberel.cluster.ServerInfo) Util
						.copyObject(((ClusterableService) _so.servant).getServerInfo(), _orb());
				solberel.cluster.ServerInfo __return = _arg1copy;
				return __return;
			} catch (Throwable _ex) {
				Throwable _exCopy = (Throwable) Util.copyObject(_ex, _orb());
				throw Util.wrapException(_exCopy);
			} finally {
				_servant_postinvoke(_so);
			}
		}
	}

	/**
	 * The only operation here that takes an argument and is not an attribute read, so it keeps its
	 * Java name "invoke" on the wire.
	 */
	public solberel.rmi.Invocation invoke(solberel.rmi.Invocation invocation) throws java.rmi.RemoteException {
		if (!Util.isLocal(this)) {
			try {
				org.omg.CORBA_2_3.portable.InputStream _in_stream = null;
				try {
					// The cast to the CORBA_2_3 stream is needed because write_value with a class
					// argument exists only there.
					org.omg.CORBA_2_3.portable.OutputStream _out_stream = (org.omg.CORBA_2_3.portable.OutputStream) _request(
							"invoke", true);
					// The argument must be written before _invoke sends the request, or it would
					// be missing from the message.
					_out_stream
							.write_value(invocation, (runxInvocationClass != null) ? runxInvocationClass
									: (runxInvocationClass = classForName("solberel.rmi.Invocation")));
					_in_stream = (org.omg.CORBA_2_3.portable.InputStream) _invoke(_out_stream);
					solberel.rmi.Invocation _return = (solberel.rmi.Invocation) _in_stream
							.read_value((runxInvocationClass != null) ? runxInvocationClass
									: (runxInvocationClass = classForName("solberel.rmi.Invocation")));
					return _return;
				} catch (org.omg.CORBA.portable.ApplicationException _ax) {
					_in_stream = (org.omg.CORBA_2_3.portable.InputStream) _ax.getInputStream();
					String _id = _in_stream.read_string();
					throw new java.rmi.UnexpectedException(_id);
				} catch (org.omg.CORBA.portable.RemarshalException _rx) {
					return invoke(invocation);
				} finally {
					_releaseReply(_in_stream);
				}
			} catch (SystemException ex) {
				throw Util.mapSystemException(ex);
			}
		} else {
			ServantObject _so = _servant_preinvoke("invoke",
					(solberelClusterClusterableServiceClass != null) ? solberelClusterClusterableServiceClass
							: (solberelClusterClusterableServiceClass = classForName(
									"solberel.cluster.ClusterableService")));
			if (_so == null) {
				return invoke(invocation);
			}
			try {
				// The argument is copied before the servant sees it, so changes the servant makes
				// to its Invocation do not reach the caller's object; the result is copied back
				// for the same reason.
				solberel.rmi.Invocation _arg0copy = (solberel.rmi.Invocation) Util.copyObject(invocation, _orb());
				solberel.rmi.Invocation _arg1copy = (solberel.rmi.Invocation) Util
						.copyObject(((ClusterableService) _so.servant).invoke(_arg0copy), _orb());
				solberel.rmi.Invocation __return = _arg1copy;
				return __return;
			} catch (Throwable _ex) {
				Throwable _exCopy = (Throwable) Util.copyObject(_ex, _orb());
				throw Util.wrapException(_exCopy);
			} finally {
				_servant_postinvoke(_so);
			}
		}
	}

	/**
	 * Void operation: on the remote path nothing is read from a normal reply, so the stream
	 * _invoke returns is not kept.
	 */
	public void killRemoteServer() throws java.rmi.RemoteException {
		if (!Util.isLocal(this)) {
			try {
				// A plain InputStream is enough, since only read_string on an exception reply is
				// used.
				org.omg.CORBA.portable.InputStream _in_stream = null;
				try {
					org.omg.CORBA.portable.OutputStream _out_stream = _request("killRemoteServer", true);
					_invoke(_out_stream);
					return;
				} catch (org.omg.CORBA.portable.ApplicationException _ax) {
					_in_stream = _ax.getInputStream();
					String _id = _in_stream.read_string();
					throw new java.rmi.UnexpectedException(_id);
				} catch (org.omg.CORBA.portable.RemarshalException _rx) {
					// The repeated call does the work; control then leaves the catch through
					// finally and the method returns normally.
					killRemoteServer();
				} finally {
					_releaseReply(_in_stream);
				}
			} catch (SystemException ex) {
				throw Util.mapSystemException(ex);
			}
		} else {
			ServantObject _so = _servant_preinvoke("killRemoteServer",
					(solberelClusterClusterableServiceClass != null) ? solberelClusterClusterableServiceClass
							: (solberelClusterClusterableServiceClass = classForName(
									"solberel.cluster.ClusterableService")));
			if (_so == null) {
				killRemoteServer();
				// This return keeps the method from going on to use the null servant.
				return;
			}
			try {
				((ClusterableService) _so.servant).killRemoteServer();
			} catch (Throwable _ex) {
				Throwable _exCopy = (Throwable) Util.copyObject(_ex, _orb());
				throw Util.wrapException(_exCopy);
			} finally {
				_servant_postinvoke(_so);
			}
		}
	}

	/**
	 * Not a getter, so the operation name is "numPeers" with no "_get_" prefix.
	 */
	public int numPeers() throws java.rmi.RemoteException {
		if (!Util.isLocal(this)) {
			try {
				org.omg.CORBA.portable.InputStream _in_stream = null;
				try {
					org.omg.CORBA.portable.OutputStream _out_stream = _request("numPeers", true);
					_in_stream = _invoke(_out_stream);
					// An IDL long is 32 bits and maps to Java int, so it is read with read_long.
					int _return = _in_stream.read_long();
					return _return;
				} catch (org.omg.CORBA.portable.ApplicationException _ax) {
					_in_stream = _ax.getInputStream();
					String _id = _in_stream.read_string();
					throw new java.rmi.UnexpectedException(_id);
				} catch (org.omg.CORBA.portable.RemarshalException _rx) {
					return numPeers();
				} finally {
					_releaseReply(_in_stream);
				}
			} catch (SystemException ex) {
				throw Util.mapSystemException(ex);
			}
		} else {
			ServantObject _so = _servant_preinvoke("numPeers",
					(solberelClusterClusterableServiceClass != null) ? solberelClusterClusterableServiceClass
							: (solberelClusterClusterableServiceClass = classForName(
									"solberel.cluster.ClusterableService")));
			if (_so == null) {
				return numPeers();
			}
			try {
				int __return = ((ClusterableService) _so.servant).numPeers();
				return __return;
			} catch (Throwable _ex) {
				Throwable _exCopy = (Throwable) Util.copyObject(_ex, _orb());
				throw Util.wrapException(_exCopy);
			} finally {
				_servant_postinvoke(_so);
			}
		}
	}

	/**
	 * Returns a remote reference rather than a value, so the remote path reads an object reference
	 * instead of calling read_value.
	 */
	public java.rmi.Remote toStub() throws java.rmi.RemoteException {
		if (!Util.isLocal(this)) {
			try {
				org.omg.CORBA.portable.InputStream _in_stream = null;
				try {
					org.omg.CORBA.portable.OutputStream _out_stream = _request("toStub", true);
					_in_stream = _invoke(_out_stream);
					// The reference read by read_Object is narrowed to java.rmi.Remote, which
					// yields a usable stub of that type.
					java.rmi.Remote _return = (java.rmi.Remote) PortableRemoteObject
							.narrow(
									_in_stream.read_Object(),
									(javaRmiRemoteClass != null) ? javaRmiRemoteClass
											: (javaRmiRemoteClass = classForName("java.rmi.Remote")));
					return _return;
				} catch (org.omg.CORBA.portable.ApplicationException _ax) {
					_in_stream = _ax.getInputStream();
					String _id = _in_stream.read_string();
					throw new java.rmi.UnexpectedException(_id);
				} catch (org.omg.CORBA.portable.RemarshalException _rx) {
					return toStub();
				} finally {
					_releaseReply(_in_stream);
				}
			} catch (SystemException ex) {
				throw Util.mapSystemException(ex);
			}
		} else {
			ServantObject _so = _servant_preinvoke("toStub",
					(solberelClusterClusterableServiceClass != null) ? solberelClusterClusterableServiceClass
							: (solberelClusterClusterableServiceClass = classForName(
									"solberel.cluster.ClusterableService")));
			if (_so == null) {
				return toStub();
			}
			try {
				java.rmi.Remote _arg1copy = (java.rmi.Remote) Util.copyObject(((ClusterableService) _so.servant).toStub(), _orb());
				java.rmi.Remote __return = _arg1copy;
				return __return;
			} catch (Throwable _ex) {
				Throwable _exCopy = (Throwable) Util.copyObject(_ex, _orb());
				throw Util.wrapException(_exCopy);
			} finally {
				// Runs whether toStub returned or threw, ending the servant use begun by
				// _servant_preinvoke.
				_servant_postinvoke(_so);
			}
		}
	}
}
