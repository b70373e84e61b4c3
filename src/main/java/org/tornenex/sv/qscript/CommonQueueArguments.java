package org.tornenex.sv.qscript;

/**
 * Argument collection documenting the Queue (job runner) arguments common to the pipelines.
 */
public class CommonQueueArguments {
}
