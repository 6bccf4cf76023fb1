/*
 * Empty final class with no fields, methods or behaviour.
 */
package com.ralravex.dashcam.deviceserver.andserver.plugin.generator;

public final class GeneratorPlugin {

}
