/*
 * RMI skeleton that receives calls for an RMIBroker, works out which of its ten remote methods is
 * meant, reads the arguments from the call, invokes the broker and writes the result back.
 * dispatch first turns a method hash into an index into operations, or checks the interface hash
 * when an index is sent directly. Each case then reads its arguments, releases the input stream,
 * calls the broker and opens the result stream, in that order. The static operations table and the
 * case numbers in dispatch must agree position by position.
 */
package solberel.rmi;

public final class RMIBroker_Skel implements java.rmi.server.Skeleton {
    
    /**
     * Expected interface hash; it is checked only when the caller addresses a method by index
     * rather than by hash.
     */
    private static final long interfaceHash = -1196319273430635189L;
    
    /**
     * Method signatures in index order: position n here is the method handled by case n in
     * dispatch, so reordering one without the other sends calls to the wrong method.
     */
    private static final java.rmi.server.Operation[] operations = new java.rmi.server.Operation[] {
        new java.rmi.server.Operation("java.lang.Object getInvoker(int)"),
        new java.rmi.server.Operation("java.util.ArrayList getPeers()"),
        new java.rmi.server.Operation("java.lang.String getRemoteHostIP()"),
        new java.rmi.server.Operation("java.lang.String getRemoteHostName()"),
        new java.rmi.server.Operation("java.lang.String getRemoteServerName()"),
        new java.rmi.server.Operation("solberel.cluster.ServerInfo getServerInfo()"),
        new java.rmi.server.Operation("solberel.rmi.Invocation invoke(solberel.rmi.Invocation)"),
        new java.rmi.server.Operation("void killRemoteServer()"),
        new java.rmi.server.Operation("int numPeers()"),
        new java.rmi.server.Operation("java.rmi.Remote toStub()")
    };
    
    /**
     * Hands out a copy so callers cannot alter the shared static table.
     */
    public java.rmi.server.Operation[] getOperations() {
	try {
            return operations.clone();
        } catch (Throwable _ex) {
            // rethrow lets any Throwable leave unchanged, without wrapping it or declaring it.
            throw rethrow(_ex);
        }
    }
    
    /**
     * Exceptions thrown by the broker method itself are not caught here and leave dispatch as they
     * are; only stream failures are wrapped as UnmarshalException or MarshalException.
     */
    public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall _call, int opnum, long op)
	throws Exception
    {
        // A negative opnum means the caller named the method by its hash; each known hash maps to
        // its index in operations, so a hash that selects case 8 ends in numPeers. An unknown hash
        // is rejected before obj is used.
        if (opnum < 0) {
            if (op == 6736565850047604099L) {
                opnum = 8;
            } else if (op == -9037869108964932374L) {
                opnum = 2;
            } else if (op == 9038091486255654629L) {
                opnum = 4;
            } else if (op == 1659500068726469587L) {
                opnum = 5;
            } else if (op == -7275005889559888719L) {
                opnum = 0;
            } else if (op == -8790763571676905126L) {
                opnum = 1;
            } else if (op == -1148839637478716581L) {
                opnum = 3;
            } else if (op == -8423288583314632874L) {
                opnum = 7;
            } else if (op == 5198076187567123511L) {
                opnum = 6;
            } else if (op == -2304636231455611435L) {
                opnum = 9;
            } else {
                throw new java.rmi.UnmarshalException("invalid method hash");
            }
        } else {
            // A non-negative opnum is taken as an index and is accepted only when the sender's
            // interface hash equals this one.
            if (op != interfaceHash)
                throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
            
        }
        
	// Fails with ClassCastException if the remote object is not an RMIBroker.
	solberel.rmi.RMIBroker server = (solberel.rmi.RMIBroker) obj;
        switch (opnum) {
            case 0: // getInvoker(int)
            {
                int $param_int_1;
                // Arguments are read first; the finally block releases the input stream even when
                // reading fails, and that release has to come before the result stream is
                // requested.
                try {
                    java.io.ObjectInput in = _call.getInputStream();
                    $param_int_1 = in.readInt();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    _call.releaseInputStream();
                }
                java.lang.Object $result = server.getInvoker($param_int_1);
                try {
                    // Passing true opens the stream for a normal return; the result follows as a
                    // serialized object.
                    java.io.ObjectOutput out = _call.getResultStream(true);
                    out.writeObject($result);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling return", e);
                }
                break;
            }
            case 1: // getPeers()
            {
                
                // There are no arguments to read, so the input stream is released at once.
                _call.releaseInputStream();
                java.util.ArrayList $result = server.getPeers();
                try {
                    java.io.ObjectOutput out = _call.getResultStream(true);
                    out.writeObject($result);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling return", e);
                }
                break;
            }
            case 2: // getRemoteHostIP()
            {
                
                _call.releaseInputStream();
                java.lang.String $result = server.getRemoteHostIP();
                try {
                    java.io.ObjectOutput out = _call.getResultStream(true);
                    out.writeObject($result);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling return", e);
                }
                break;
            }
            case 3: // getRemoteHostName()
            {
                
                _call.releaseInputStream();
                java.lang.String $result = server.getRemoteHostName();
                try {
                    java.io.ObjectOutput out = _call.getResultStream(true);
                    out.writeObject($result);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling return", e);
                }
                break;
            }
            case 4: // getRemoteServerName()
            {
                
                _call.releaseInputStream();
                java.lang.String $result = server.getRemoteServerName();
                try {
                    java.io.ObjectOutput out = _call.getResultStream(true);
                    out.writeObject($result);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling return", e);
                }
                break;
            }
            case 5: // getServerInfo()
            {
                
                _call.releaseInputStream();
                solberel.cluster.ServerInfo $result = server.getServerInfo();
                try {
                    java.io.ObjectOutput out = _call.getResultStream(true);
                    out.writeObject($result);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling return", e);
                }
                break;
            }
            case 6: // invoke(solberel.rmi.Invocation)
            {
                solberel.rmi.Invocation $param_solberel_rmi_Invocation_1;
                try {
                    java.io.ObjectInput in = _call.getInputStream();
                    // Unlike an int, an object argument can also fail because its class cannot be
                    // loaded, so ClassNotFoundException is wrapped as well.
                    $param_solberel_rmi_Invocation_1 = (solberel.rmi.Invocation) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                } catch (java.lang.ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    _call.releaseInputStream();
                }
                solberel.rmi.Invocation $result = server.invoke($param_solberel_rmi_Invocation_1);
                try {
                    java.io.ObjectOutput out = _call.getResultStream(true);
                    out.writeObject($result);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling return", e);
                }
                break;
            }
            case 7: // killRemoteServer()
            {
                
                _call.releaseInputStream();
                server.killRemoteServer();
                try {
                    // Nothing is written for a void method, but opening the result stream still
                    // marks the call as a normal return.
                    java.io.ObjectOutput out = _call.getResultStream(true);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling return", e);
                }
                break;
            }
            case 8: // numPeers()
            {
                
                _call.releaseInputStream();
                int $result = server.numPeers();
                try {
                    java.io.ObjectOutput out = _call.getResultStream(true);
                    // The int result goes out as a primitive with writeInt, matching the int
                    // return type, not as an object.
                    out.writeInt($result);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling return", e);
                }
                break;
            }
            case 9: // toStub()
            {
                
                _call.releaseInputStream();
                java.rmi.Remote $result = server.toStub();
                try {
                    java.io.ObjectOutput out = _call.getResultStream(true);
                    out.writeObject($result);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling return", e);
                }
                break;
            }
            default:
                // Reached only when a sent index lies outside 0 to 9; every accepted hash above
                // yields an index in that range.
                throw new java.rmi.UnmarshalException("invalid method number");
        }
    }
    
    /**
     * Because T appears only in the throws clause, Java infers it as RuntimeException at the call
     * site, so a checked Throwable can be thrown without being declared; the RuntimeException
     * return type exists only so callers can write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
    
}
