// Stand-in for Umeng update's com.umeng.update.UpdateResponse: the details of a found update (none is ever found).
package com.umeng.update;

public class UpdateResponse {
}
