/*
 * Callback through which MainActivity hands a permission outcome back to the plugin.
 */
package com.zalmetia.generali365;

interface PermissionResolveHandler {
    void onResult(String result);
}
