/*
 * Builds a configuration file as bytes in a fixed order. startConfigFile comes first, then the
 * build steps, each reporting success as a boolean. endConfigFile comes last, after which
 * getFileData returns the result. Callers should stop at the first false.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Three build steps take a Config, but buildTerminalConfiguration takes a map of drlIds, so those
 * ids must be gathered before that step.
 */
interface IMiuraConfigContactlessBuilder {
    /**
     * Returns a revision string alongside the file data; IMiuraFile carries the same pair of
     * values.
     */
    String getRevision();

    /**
     Returns the data of the built configuration file
     */
    byte[] getFileData();

    /**
     Prepare for building a config file

     @param terminalConfiguration The configuration to build a file for
     @param properties The properties used by the builder
     */
    void startConfigFile(TerminalConfiguration terminalConfiguration,
                         ChipDnaMobileProperties properties,
                         boolean contactless);

    /**
     Build the combinations data for this configuration

     @param contactlessConfiguration The contactless configuration to be used to do the building
     @return True if building succeeded, false otherwise
     */
    boolean buildCombinations(Config contactlessConfiguration);

    /**
     Build the terminal configuration data for this configuration

     @param drlIds A map from terminal config keys to the lists of drlIds to be included
     @return True if building succeeded, false otherwise
     */
    boolean buildTerminalConfiguration(HashMap<String, ArrayList<Integer>> drlIds);

    /**
     Build the application data for this configuration

     @param contactlessConfiguration The contactless configuration to be used to do the building
     @return True if building succeeded, false otherwise
     */
    boolean buildApplications(Config contactlessConfiguration);

    /**
     Build the DRL data for this configuration

     @param contactlessConfiguration The contactless configuration to be used to do the building
     @return True if building succeeded, false otherwise
     */
    boolean buildDrls(Config contactlessConfiguration);

    /**
     Finishes building the config file
     */
    void endConfigFile();
}
