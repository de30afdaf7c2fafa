/*
 * Stand-in for the deployment toolkit's EAC communication failure (the toolkit can't be had here).
 */
package com.midadex.soleng.eac.toolkit.exception;

public class EacCommunicationException extends Exception {

    private static final long serialVersionUID = 1L;
}
