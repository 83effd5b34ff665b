package app.cloud.service

import auth.ConfigScope
import auth.TokenPair
import credentials.InvalidCredentialsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.withLock
import settings3.AppSettings
import support.Logger
import kotlin.coroutines.coroutineContext

class CloudService {
    class AskResultLambda(private val token: String) {
        /**
         * The refresh-token half of the pair is always empty.
         */
        suspend operator fun invoke(): TokenPair = TokenPair(this.token, "")
    }

    class ConfigJwtLambda(private val cloud: CloudService) {
        suspend fun ConfigScope.invoke(): TokenPair? {
            // A refresh that is already running is awaited without taking the lock, so concurrent
            // callers share one result.
            val existingJob = currentRefreshJob
            if (existingJob != null && existingJob.isActive) {
                return existingJob.await()
            }
            // Only one refresh runs at a time; later callers wait on the running job
            val deferredResult = refreshMutex.withLock {
                var job = currentRefreshJob
                if (job == null || !job.isActive) {
                    // The job is a child of the current caller's coroutine, so cancelling that
                    // caller also cancels the shared refresh.
                    job = CoroutineScope(coroutineContext).async {
                        val jwtResult = JwtLoginManager.refreshTokens()
                        // On an auth error the stored tokens are cleared, the event is reported
                        // and every waiting caller receives null.
                        if (JwtLoginManager.isAuthErrorStatus(jwtResult.statusCode)) {
                            Logger.warn("BdMelnoRexWrapper", "Invalid token for refresh tokens. Publishing INVALID_TOKEN event! HttpCode: ${jwtResult.statusCode}")
                            cloud.clearTokens()
                            MelnoRexUtils.reportAuthentication(
                                "BLACKLISTED_TOKEN",
                                jwtResult.error?.message
                            )
                            InvalidCredentialsManager.sendEvent("BLACKLISTED_TOKEN")
                            return@async null
                        }
                        // The returned pair is read back from AppSettings, not taken from
                        // jwtResult.
                        val newAccess = AppSettings.accessToken
                        val newRefresh = AppSettings.refreshToken
                        Logger.info("BdMelnoRexWrapper", "TOKENS WERE REFRESHED")
                        MelnoRexUtils.reportAuthentication()
                        TokenPair(newAccess, newRefresh)
                    }
                    currentRefreshJob = job
                }
                job
            }

            return try {
                deferredResult.await()
            } finally {
                refreshMutex.withLock {
                    // Identity check: clear the slot only if it still holds this job, so a newer
                    // refresh started meanwhile is kept.
                    if (currentRefreshJob === deferredResult) {
                        currentRefreshJob = null
                    }
                }
            }
        }
    }

    class ConfigJwtResultLambda {
        suspend operator fun invoke(): TokenPair = TokenPair(AppSettings.accessToken, AppSettings.refreshToken)
    }
}
