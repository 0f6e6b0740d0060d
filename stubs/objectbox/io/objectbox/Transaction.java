// Stand-in for ObjectBox 2.9.1 on arm64 (no native library served there), in memory: a transaction handle nothing uses.
package io.objectbox;

public class Transaction {
}
