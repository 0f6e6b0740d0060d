// Stand-in for Alibaba's real-person verification SDK (RPResult).
package com.alibaba.security.realidentity;

public enum RPResult {
    AUDIT_NOT
}
