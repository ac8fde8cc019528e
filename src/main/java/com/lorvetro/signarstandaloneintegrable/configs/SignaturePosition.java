/*
 * Nine anchor points where SignatureConfig places its 250 by 50 signature box.
 */
package com.lorvetro.signarstandaloneintegrable.configs;

public enum SignaturePosition
{
    TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER_LEFT, CENTER_CENTER, CENTER_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
}
