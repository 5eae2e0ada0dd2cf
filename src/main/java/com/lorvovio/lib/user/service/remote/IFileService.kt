/*
 * Retrofit declaration for the avatar upload token call; key is sent in the query string and the
 * result arrives as a Deferred BaseResponse.
 */
package com.lorvovio.lib.user.service.remote

import com.lorvovio.lib.user.service.bean.UpTokenInfo
import com.lorvovio.network.sdk.BaseResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Query

interface IFileService {
  /**
   * 获取头像上传凭证
   */
  @GET("api/v1/file/upload/avatar/token")
  fun getAvatarUpToken(@Query("key") key: String): Deferred<BaseResponse<UpTokenInfo>>
}
