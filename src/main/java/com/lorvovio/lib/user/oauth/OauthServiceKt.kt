package com.lorvovio.lib.user.oauth

//token状态
const val TOKEN_IDLE = 0        //闲置状态
/**
 * Values stored in OauthService.state.
 */
const val OAUTH_TOKENING = 1    //获取中状态
const val REFRESH_TOKENING = 2  //刷新中状态
