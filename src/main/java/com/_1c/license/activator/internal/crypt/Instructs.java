// Only named as a type of hidden calls, so an empty class.
package com._1c.license.activator.internal.crypt;

public final class Instructs {
}
