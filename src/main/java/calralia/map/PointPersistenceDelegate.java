/*
 * Makes java.beans encoding rebuild a point through a constructor taking its x and y properties.
 */
package calralia.map;

import java.beans.DefaultPersistenceDelegate;

public class PointPersistenceDelegate extends DefaultPersistenceDelegate {

    public PointPersistenceDelegate() {
        super(new String[] {"x", "y"});
    }

}
