// Stand-in for the report server's marker of classes that are no public API.
package com.inet.annotations;

import java.lang.annotation.Documented;

@Documented
public @interface InternalApi
{
}
