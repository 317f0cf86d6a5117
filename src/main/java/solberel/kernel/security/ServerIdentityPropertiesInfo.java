package solberel.kernel.security;

import java.util.Properties;

/**
 * Server identity configuration accessor.
 */
public class ServerIdentityPropertiesInfo
{
    /**
     * Created once in the constructor and never replaced.
     */
    private Properties m_props;
    
    /**
     * No arg constructor.
     */
    public ServerIdentityPropertiesInfo()
    {
        m_props = new Properties();
    }

    /**
     * This sets a specific key value pair
     * @param strName  The key/identifier for a property
     * @param strValue The property value
     */
    public void set(String strName, String strValue)
    {
        // Properties rejects nulls, so a null name or value throws NullPointerException. A
        // repeated name replaces the earlier value.
        m_props.setProperty(strName, strValue);
    }
    
    public Properties getProperties()
    {
        // Returns the live Properties, not a copy, so the caller's changes show up here.
        return m_props;
    }
}
