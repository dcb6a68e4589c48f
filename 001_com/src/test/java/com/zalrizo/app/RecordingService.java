package com.zalrizo.app;

import com.zalrizo.app.service.IService;
import com.zalrizo.properties.Properties;

/**
 * A service for AppTest: keeps the "greeting" setting it was created with.
 */
public class RecordingService implements IService {
    final String greeting;

    public RecordingService(Properties properties) {
        // Null when the property is absent, as it is for "second" in AppTest.
        greeting = properties.getString("greeting", null);
    }
}
