/*
 * String constants shared by the auth module: a data source key, name keys, and short type codes
 * for menu, route, API, action and event records. Each group's TYPES array lists the codes of its
 * nested TYPE interface, so a caller can match a whole group with one IN clause, as the action
 * controller does with ROUTE.TYPES and ACTION.TYPES.
 */
package io.gitee.malbolge.auth.consts;

/**
 * 常量
 */
public interface AUTH {

    // 数据源
    String DS = "auth";

    // 名称
    interface NAME {
        // 授权
        String AUTH = "auth";

        // 角色
        String ROLE = "role";
    }

    // 菜单
    interface MENU {
        // 根菜单
        String ROOT = "menus";

        // 类型
        String[] TYPES = {TYPE.SYSTEM, TYPE.ITEM, TYPE.GROUP};

        /**
         * Values compared against a record's type column; the m, a and r prefixes keep menu, API
         * and action codes apart.
         */
        interface TYPE {
            // 系统
            String SYSTEM = "m0";

            // 菜单项
            String ITEM = "m1";

            // 分组
            String GROUP = "m2";
        }
    }

    // 路由
    interface ROUTE {
        // 根菜单
        String ROOT = "routes";

        // 类型
        String[] TYPES = {TYPE.ROUTE};

        interface TYPE {
            // 路由
            String ROUTE = "route";
        }
    }

    // 接口
    interface API {
        // 根菜单
        String ROOT = "apis";

        // 类型
        String[] TYPES = {TYPE.APP, TYPE.API, TYPE.GROUP};

        interface TYPE {
            // 应用
            String APP = "a0";

            // 接口
            String API = "a1";

            // 分组
            String GROUP = "a2";
        }
    }

    // 功能
    interface ACTION {
        // 功能类型
        String[] TYPES = {TYPE.RES, TYPE.REF};

        interface TYPE {
            // 资源
            String RES = "r0";

            // 引用
            String REF = "r1";
        }
    }

    // 事件
    interface EVENT {

        interface TYPE {
            // 删除
            String DELETE = "delete";
        }
    }

}
