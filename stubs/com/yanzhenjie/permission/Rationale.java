// Stand-in for AndPermission's Rationale: resume() goes on with the request held for a rationale.
package com.yanzhenjie.permission;

public interface Rationale {
    void resume();
}
