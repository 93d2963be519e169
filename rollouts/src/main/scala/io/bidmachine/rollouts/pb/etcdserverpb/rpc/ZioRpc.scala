package io.bidmachine.rollouts.pb.etcdserverpb.rpc

/**
 * Declares no members, so importing ZioRpc._ brings nothing into scope.
 */
object ZioRpc {
}
