package com.lantavia.scanner.server;

/** Supplies the telemetry JSON sent with each scan request; may be null. */
public interface TelemetryMetadataInterface {
    String getTelemetryMetadata();
}
