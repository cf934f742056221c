package calralia.gis.ogc.conditions;

/**
 * The comparisons of a GetFeature filter. Query type 0 selects by feature id, 1 is a single
 * comparison, 3 joins the comparisons with Or, 4 with Not and any other type with And. Each
 * property has an operator; operator 6 (between) takes two values, the others one.
 */
public class ComparisonOperateCondition {

    private int queryType;
    private String[] referenceProperties;
    private int[] operators;
    private String[] referenceValues;

    public ComparisonOperateCondition(int queryType) {
        this.queryType = queryType;
    }

    public int getQueryType() {
        return queryType;
    }

    public String[] getReferenceProperties() {
        return referenceProperties;
    }

    public void setReferenceProperties(String[] referenceProperties) {
        this.referenceProperties = referenceProperties;
    }

    public int[] getOperateOperators() {
        return operators;
    }

    public void setOperators(int[] operators) {
        this.operators = operators;
    }

    public String[] getReferenceValues() {
        return referenceValues;
    }

    public void setReferenceValues(String[] referenceValues) {
        this.referenceValues = referenceValues;
    }
}
