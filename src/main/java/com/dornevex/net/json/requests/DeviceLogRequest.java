/*
 * Holds device details (OS version, model, connection strength, type and speed) plus tempId, all
 * as strings. The constructor copies its arguments in that order without checks and nothing here
 * reads them back.
 */
package com.dornevex.net.json.requests;

public class DeviceLogRequest {
    private String osVersion;
    private String deviceModel;
    private String connectionStrength;
    private String connectionType;
    private String connectionSpeed;
    private String tempId;
    public DeviceLogRequest(String osVer, String model, String connStrength, String connType, String connSpeed, String id){
        osVersion = osVer;
        deviceModel = model;
        connectionStrength = connStrength;
        connectionType = connType;
        connectionSpeed = connSpeed;
        tempId = id;
    }
}
