// Only created and handed to a hidden call, so a class with no members.
package com._1c.license.activator.internal.crypt;

public class Base64Codec {
}
