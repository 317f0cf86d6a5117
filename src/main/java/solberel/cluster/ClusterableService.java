/*
 * Remote contract for a clustered service on each member. invoke sends an Invocation to the member
 * and returns one. The other methods report the member's peers, peer count, stub, server name,
 * host, IP and ServerInfo, or kill its server, and each can throw RemoteException.
 */
package solberel.cluster;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;

import solberel.rmi.Invocation;

public interface ClusterableService extends Remote
{
    public Invocation invoke(Invocation invocation) throws RemoteException;
    
    public ArrayList getPeers() throws RemoteException;
    
    public int numPeers() throws RemoteException;

    public Remote toStub() throws RemoteException;
    
    public String getRemoteServerName() throws RemoteException;
    
    public String getRemoteHostName() throws RemoteException;
   
    public String getRemoteHostIP() throws RemoteException;
    
    public ServerInfo getServerInfo() throws RemoteException;

    public void killRemoteServer() throws RemoteException;

}
