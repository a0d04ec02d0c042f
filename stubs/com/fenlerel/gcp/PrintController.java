package com.fenlerel.gcp;

/**
 * Google Cloud Print stand-in (the service was discontinued and can't be had): prints through a
 * cloud printer.
 */
public interface PrintController {
}
