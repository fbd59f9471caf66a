/*
 * Declares an empty class with no members in the test package.
 */
package test;

public class DeviceGrpDialog {
}
