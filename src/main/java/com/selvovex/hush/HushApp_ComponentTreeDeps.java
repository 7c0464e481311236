package com.selvovex.hush;

public final class HushApp_ComponentTreeDeps {
}
