package app.example;

import calralia.gis.GeographyFeature;
import calralia.gis.ogc.WFSRequest;
import calralia.gis.ogc.WFSUtils;
import calralia.gis.ogc.conditions.ComparisonOperateCondition;

/**
 * The README's example: asks the WFS service at the URL given as argument for the places of its
 * demo:places layer with more than 50000 people, and prints them.
 */
public class WfsExample {

    public static void main(String[] args) {
        ComparisonOperateCondition condition = new ComparisonOperateCondition(1);
        condition.setReferenceProperties(new String[]{"population"});
        condition.setOperators(new int[]{2});
        condition.setReferenceValues(new String[]{"50000"});
        String getFeature = WFSUtils.buildComparisonOperation("demo:places", new String[]{}, condition);
        GeographyFeature[] features = WFSRequest.requireFeatures(args[0], getFeature);
        if (features == null) {
            System.out.println("No features");
            return;
        }
        for (int i = 0; i < features.length; i++) {
            System.out.println(features[i].getAttribute("name") + " (population " + features[i].getAttribute("population")
                    + "): " + features[i].getGeomType() + " " + features[i].getPoints());
        }
    }
}
