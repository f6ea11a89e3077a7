package hccc;

public class ExpressionsManager {
    public static final String variablePublicIP = "<PublicIP>";

    public static String convertExpression(String originalValue) {
        if(originalValue != null &&
           originalValue.indexOf(ExpressionsManager.variablePublicIP) > -1) {
            String fragmentValue = LocalIPResolver.resolve(false, false, true);
            // Si no es troba cap IP, el valor es queda tal com és
            if(fragmentValue == null) {
                return originalValue;
            }
            return originalValue.replaceAll(ExpressionsManager.variablePublicIP, fragmentValue);
        } else {
            return originalValue;
        }
    }
}
