package jp.co.ralberix.craft;

import java.util.HashMap;
import java.util.Map;

/**
 * Class used to handle different modules availability after Applile is initialized
 * e.g. Survey, Auto-complete, etc.
 */
class ApiModules {
    /**
     * These names are the only keys the map ever holds. Status changes for any other name are
     * ignored.
     */
    private final String[] modules = {"survey", "autocomplete", "gps", "coupon", "menu"};
    private Map<String, Boolean> availableModules;

    ApiModules() {
        initializeModules();
    }

    // initialize modules to false
    private void initializeModules() {
        availableModules = new HashMap<>();
        for (String module : modules) {
            availableModules.put(module, false);
        }
    }

    // set module status, only for known modules
    void setModuleStatus(String name, Boolean status) {
        if (availableModules.containsKey(name)) {
            availableModules.put(name, status);
        }
    }

    // get module status, false for unknown modules
    Boolean isModuleActive(String name) {
        // Unknown names report false. A known module reports whatever was last stored, which may
        // be null if null was passed in.
        return availableModules.containsKey(name) ? availableModules.get(name) : Boolean.valueOf(false);
    }

}
