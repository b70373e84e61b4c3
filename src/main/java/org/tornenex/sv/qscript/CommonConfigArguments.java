package org.tornenex.sv.qscript;

/**
 * Argument collection documenting the configuration arguments common to the pipelines.
 */
public class CommonConfigArguments {
}
