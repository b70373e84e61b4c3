package org.tornenex.sv.metadata.common;

/**
 * Marks the per-read-group values kept in a BaseCoverageFile.
 */
public interface CoverageData {
}
