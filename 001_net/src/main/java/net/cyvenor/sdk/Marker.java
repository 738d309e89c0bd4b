package net.cyvenor.sdk;

/**
 * マーカーインターフェースです。
 */
interface Marker { }
