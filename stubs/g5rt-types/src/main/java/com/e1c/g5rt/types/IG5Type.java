// Stub written for this project: a type of the G5 runtime.
package com.e1c.g5rt.types;

public interface IG5Type {
}
