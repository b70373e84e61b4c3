package org.tornenex.sv.qscript;

/**
 * Argument collection documenting the reference and metadata arguments common to the pipelines.
 */
public class ReferenceMetadataArguments {
}
