/*
 * Panel permissions, which sessions check one at a time through set membership.
 */
package com.jalrotix.web;

public enum PanelPrivilege {
    VIEW,
    MODERATE,
    CONFIG
}
