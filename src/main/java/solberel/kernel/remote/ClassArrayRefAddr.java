/*
 * Carries an array of interface classes inside a JNDI reference, under the address type
 * "serviceInterfaces" by default, and hands that array back from getContent.
 */
package solberel.kernel.remote;

import javax.naming.RefAddr;

public class ClassArrayRefAddr extends RefAddr
{
  private Class[] list;
  public static final String ADDR_TYPE = "serviceInterfaces";
  public ClassArrayRefAddr(Class[] clazz) throws Exception {
    this(ADDR_TYPE,clazz);
  }
  public ClassArrayRefAddr(String addrType,Class[] clazz)throws Exception{
    super(addrType);
    list = clazz;
  }
  
  
  

  public Object getContent() {
    return list;
  }

}
