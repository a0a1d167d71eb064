/*
 * Declares an empty final class with no fields or methods of its own.
 */
package com.lanronix.resources;

public final class ResourceStub
{
}
