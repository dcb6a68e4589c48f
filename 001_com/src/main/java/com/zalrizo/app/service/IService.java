/*
 * Marker type for objects that App builds and registers by name.
 */
package com.zalrizo.app.service;

public interface IService {
}
