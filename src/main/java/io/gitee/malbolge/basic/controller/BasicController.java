package io.gitee.malbolge.basic.controller;

import io.gitee.malbolge.thread.ApiModule;

/**
 * 控制器的基类
 */
public class BasicController implements ApiModule {
}
