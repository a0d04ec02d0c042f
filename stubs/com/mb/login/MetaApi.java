package com.mb.login;

import java.util.Map;

/**
 * Chat/cloud service client stand-in: the signed-in account's metadata at the service. Never handed
 * out here (no one signs in).
 */
public interface MetaApi
    {
    ApiCall<Void> saveMeta(Map<String, String> meta);
    }
