package solberel.util.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * The user's mappings of DTD public ids to local resources, read from a
 * <code>jrun-dtd-mappings</code> file of <code>local-dtd-mapping</code> elements.
 */
public class JRunDtdMappingsMetaData extends XMLMetaData {

    /**
     * XMLMetaData fills this list from each local-dtd-mapping child element. The field's name and
     * its List type are what tie the element to it.
     */
    List localDtdMappingMetaData = new ArrayList();

    /**
     * Returns the local resource mapped to the public id, or null.
     */
    public String getLocalDtd(String publicId) {
        // The first mapping with the public id wins. A null public id matches nothing, so it gives
        // null.
        for (Iterator it = localDtdMappingMetaData.iterator(); it.hasNext(); ) {
            LocalDtdMappingMetaData m = (LocalDtdMappingMetaData) it.next();
            if (publicId != null && publicId.equals(m.getPublicId())) {
                return m.getLocalResource();
            }
        }
        return null;
    }

    public void addLocalDtdMapping(LocalDtdMappingMetaData m) {
        localDtdMappingMetaData.add(m);
    }
}
