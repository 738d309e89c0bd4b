package net.cyvenor.util;

/**
 * マーカー インターフェースです。
 */
interface Marker {
}
