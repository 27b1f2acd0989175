// Stand-in for the ECARX xui adapt API's FunctionStatus (car firmware, test class path only):
// what a car function's support query answers.
package com.ecarx.xui.adaptapi;

public enum FunctionStatus {
    active,
    notactive,
    notavailable,
    error,
}
