package com.velrito.turnover.manager.circle

import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.http.deleteCircleMembers
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer
import kotlinx.coroutines.Job

/**
 * Bound reference to the ApiHelper extension deleteCircleMembers, with the receiver fixed at
 * construction. Arity 3 excludes the receiver. The name and descriptor must match the
 * ApiHelper_CircleKt method exactly, or reflective lookups on this reference fail.
 */
internal class DeleteCircleMembersReference(receiver: ApiHelper) : FunctionReference(3, receiver, Class.forName("com.velrito.turnover.network.http.ApiHelper_CircleKt"), "deleteCircleMembers", "deleteCircleMembers(Lcom/velrito/turnover/network/http/ApiHelper;Ljava/util/List;Ljava/lang/String;Lkotlin/jvm/functions/Function2;)Lkotlinx/coroutines/Job;", 1), Function3<List<String>, String, Function2<ApiResult, String?, Unit>, Job> {
    // The referenced function is a top-level extension living in the ApiHelper_CircleKt file facade
    override fun getOwner(): KDeclarationContainer =
            Reflection.getOrCreateKotlinPackage(Class.forName("com.velrito.turnover.network.http.ApiHelper_CircleKt"), "app_release")

    /**
     * Forwards the three arguments in order. The cast always holds because the constructor only
     * accepts an ApiHelper.
     */
    override fun invoke(p1: List<String>, p2: String, p3: Function2<ApiResult, String?, Unit>): Job
            = (receiver as ApiHelper).deleteCircleMembers(p1, p2, p3)
}
