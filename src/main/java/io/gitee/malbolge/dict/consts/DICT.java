/*
 * Shared dictionary constants: the DS string and the list and tree type codes, with TYPES
 * gathering both for validation.
 */
package io.gitee.malbolge.dict.consts;

public interface DICT {

    String DS = "dict";

    interface TYPE {
        Integer LIST = 1;
        Integer TREE = 2;
    }

    Integer[] TYPES = {TYPE.LIST, TYPE.TREE};

}
