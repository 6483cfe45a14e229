// Stand-in for AMap's obfuscated type lo: only a type, held by ll.b.
package com.amap.api.col.stln3;

public class lo {
}
