// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.types.Type: only as the parameter type of BlockEntityType.Builder.build.
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
